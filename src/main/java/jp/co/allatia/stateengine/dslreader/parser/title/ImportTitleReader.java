/*
 * Turns an import title into an ImportTitleNode holding everything after the "import " prefix,
 * unparsed; TitleReader.parser sends import titles here before any keyword check, so the prefix is
 * always present.
 */
package jp.co.allatia.stateengine.dslreader.parser.title;

import jp.co.allatia.stateengine.dslreader.parser.title.node.ImportTitleNode;
import jp.co.allatia.stateengine.dslreader.parser.title.node.TitleNode;

/**
 * Deal with import
 *
 */
public class ImportTitleReader extends TitleReader {

    public ImportTitleReader(String namespace) {
        super(namespace);
    }

    @Override
    protected TitleNode execute(String title) {
        // everything after "import "
        String impStr = title.substring("import ".length());
        ImportTitleNode ret = new ImportTitleNode();
        ret.setImpStr(impStr);
        return ret;
    }

}
