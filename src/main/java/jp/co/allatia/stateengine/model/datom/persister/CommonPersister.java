/*
 * Evaluates each Inference in fieldValue against the call context and asks
 * PersistService.getPersisterData for data keyed by id, passing the first two results as
 * arguments, then returns what it gets back.
 */
package jp.co.allatia.stateengine.model.datom.persister;

import java.util.Map;

import jp.co.allatia.stateengine.context.CallContext;
import jp.co.allatia.stateengine.model.Inference;
import jp.co.allatia.stateengine.model.datom.Persister;
import jp.co.allatia.stateengine.persist.PersistService;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonPersister implements Persister<CallContext<Object>> {

    // SerialVersion
    private static final long serialVersionUID = -9148256012554809227L;

    private static final Logger log = LogManager.getLogger(CommonPersister.class);

    /**
     * Passed to PersistService and shown in the debug log.
     */
    protected String id;

    protected Map<String, Inference> fieldValue;

    public CommonPersister(String id, Map<String, Inference> fieldValue) {
        this.id = id;
        this.fieldValue = fieldValue;
    }

    @Override
    public Object execute(CallContext<Object> context) {
        if (log.isDebugEnabled()) log.debug("    Persister評価します。Persister:" + id);

        // fieldValue must be non-null with at least two entries. Positions follow the map's
        // iteration order, so the map type decides which value becomes args[0], and values past
        // the second are evaluated but not passed on.
        Object[] args = new Object[fieldValue.size()];
        int i = 0;
        for (Map.Entry<String, Inference> entry : fieldValue.entrySet()) {
            args[i] = entry.getValue().execute(context);
            i++;
        }

        Object ret = PersistService.getPersisterData(context, id, args[0], args[1]);

        if (log.isDebugEnabled()) log.debug("    Persister評価終了します。Persister:" + id + " Persister値:" + ret);

        return ret;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getReturnTypeKey() {
        // For id "p1" this gives "CommonPersister_p1".
        return this.getClass().getSimpleName() + "_" + this.getId();
    }
}
