/*
 * Serializable pair of an import file name and a detail string, both given to the constructor and
 * changeable later through the setters.
 */
package jp.co.allatia.stateengine.model.Definition;

import java.io.Serializable;

public class ImportInfo implements Serializable {
    private static final long serialVersionUID = 6076535553476011731L;
    /**
     * import情報
     */
    private String importFileName;

    /**
     * Free-form text kept beside the file name; this class neither reads nor parses it.
     */
    private String importDetail;

    public ImportInfo(String importFileName, String importDetail) {
        this.importFileName = importFileName;
        this.importDetail = importDetail;
    }

    public String getImportFileName() {
        return importFileName;
    }

    public void setImportFileName(String importFileName) {
        this.importFileName = importFileName;
    }

    public String getImportDetail() {
        return importDetail;
    }

    public void setImportDetail(String importDetail) {
        this.importDetail = importDetail;
    }
}
