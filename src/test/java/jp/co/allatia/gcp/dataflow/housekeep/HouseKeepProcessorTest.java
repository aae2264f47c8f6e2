package jp.co.allatia.gcp.dataflow.housekeep;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import jp.co.allatia.TestSupport;
import jp.co.allatia.stateengine.persist.DatastoreDao;

import org.junit.Test;

/**
 * The housekeeping pipeline on the DirectRunner against the Datastore stand-in: with conf/houseKeep.properties
 * (common.duration_to=today()) it deletes the persister entities whose lifetime is before or on today and keeps
 * the later one.
 */
public class HouseKeepProcessorTest {

    @Test
    public void deletesLifetimesUpToTheConfiguredDate() throws Exception {
        TestSupport.startDatastore();
        // entities as the engine's Datastore persister writes them (key "[pk]", lifetime as text)
        DatastoreDao persister = new DatastoreDao();
        persister.init();
        persister.beginTransaction();
        LocalDate today = LocalDate.now();
        // One lifetime before today, one on today and one after, so the inclusive cutoff is
        // checked on both sides.
        persister.put(Arrays.asList("before"), today.minusDays(1), Collections.emptyMap());
        persister.put(Arrays.asList("on"), today, Collections.emptyMap());
        persister.put(Arrays.asList("after"), today.plusDays(1), Collections.emptyMap());
        // The three puts go in one transaction, so all of them are stored before the pipeline
        // runs.
        persister.endTransaction();

        HouseKeepProcessor.main(new String[] {"--runner=DirectRunner"});

        // head tells whether the key is still stored: only the lifetime after today is kept.
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(
                persister.head(Arrays.asList("before"), null),
                persister.head(Arrays.asList("on"), null),
                persister.head(Arrays.asList("after"), null)));
    }
}
