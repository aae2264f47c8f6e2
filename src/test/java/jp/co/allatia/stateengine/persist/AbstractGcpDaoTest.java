/*
 * Mocks a Datastore transaction whose commit fails with a chosen error code and installs it as the
 * thread's transaction. It then ends the transaction through IllegalEventStoreDao and reads the
 * KvsException's code and retry flag. Code 10 (aborted) must come back retryable and code 7
 * (permission denied) must not.
 */
package jp.co.allatia.stateengine.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.cloud.datastore.DatastoreException;
import com.google.cloud.datastore.Transaction;

import jp.co.allatia.stateengine.exceptions.KvsException;

import mockit.Expectations;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Runs on the project's own JMockit runner: a failed Datastore commit becomes a KvsException that says
 * whether the engine may retry.
 */
@RunWith(JMockit.class)
public class AbstractGcpDaoTest {

    @Mocked
    Transaction txn;

    private static boolean retryableAfter(Transaction txn, int code) {
        new Expectations() {
            {
                txn.commit();
                result = new DatastoreException(code, "commit", "reason");
            }
        };
        // endTransaction works on this thread-local transaction, so the mock must be installed
        // before the call.
        ThreadLocalTransaction.getThreadInstance().setTxn(txn);
        try {
            new IllegalEventStoreDao().endTransaction();
            fail("commit failure was swallowed");
            return false;
        } catch (KvsException e) {
            assertEquals(code, e.getCode());
            return e.isRetryAble();
        }
    }

    @Test
    public void abortedCommitIsRetryableAndPermissionDeniedIsNot() {
        assertTrue(retryableAfter(txn, 10));
        assertFalse(retryableAfter(txn, 7));
    }
}
