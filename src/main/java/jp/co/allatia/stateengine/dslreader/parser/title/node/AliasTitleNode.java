package jp.co.allatia.stateengine.dslreader.parser.title.node;

/**
 * Title node for persist / effect / read / collect, which may carry an alias ("read Foo as Bar").
 * Without an alias, aliasName equals the name.
 */
public class AliasTitleNode extends TitleNode {

    /**
     * Stays null until setAliasName is called; nothing here copies the name into it.
     */
    private String aliasName;

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

}
