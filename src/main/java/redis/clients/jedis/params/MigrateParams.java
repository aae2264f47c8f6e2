package redis.clients.jedis.params;

/**
 * クラスターの Key を別の Redis コンテンツノードに移動します。 // This class is intended to move cluster keys to another Redis content node.
 */
public class MigrateParams extends Params {
    /** Key を別の Redis コンテンツノードに移動するときに Key をローカルノードにコピーして残します // When moving a key to another Redis content node, copy and leave the key on the local node. */
    private static final String COPY = "COPY";
    /** 移動先に既に存在する Key を上書きします // Replace a key that already exists on the destination node. */
    private static final String REPLACE = "REPLACE";

    /**
     * Starts with no options; copy() and replace() add flags and return this so calls can be
     * chained.
     */
    public static MigrateParams migrateParams() {
        return new MigrateParams();
    }

    /**
     * Key を移動先に送信してもローカルノードにコピーして残します。 // If the key is sent to the destination, the key will be copied to the local node.
     * @return このインスタンス
     */
    public MigrateParams copy() {
        // Calling copy() more than once adds the flag each time, as addParam is given no guard
        // here.
        addParam(COPY);
        return this;
    }

    /**
     * 移動先に既に存在する Key を上書きします。 // Replace a key that already exists on the destination.
     * @return このインスタンス
     */
    public MigrateParams replace() {
        // Can be combined with copy(); each method only adds its own flag.
        addParam(REPLACE);
        return this;
    }

}
