/*
 * Title node for an import line, carrying its raw import text and always reporting itself as an
 * import.
 */
package jp.co.allatia.stateengine.dslreader.parser.title.node;

public class ImportTitleNode extends TitleNode {

    private String impStr;

    public String getImpStr() {
        return impStr;
    }

    public void setImpStr(String impStr) {
        this.impStr = impStr;
    }

    public boolean isImport() {
        return true;
    }

}
