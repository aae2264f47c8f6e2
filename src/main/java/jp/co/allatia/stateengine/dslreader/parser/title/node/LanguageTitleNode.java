/*
 * Node for the bare "language" title, whose isLanaguage answers true.
 */
package jp.co.allatia.stateengine.dslreader.parser.title.node;

public class LanguageTitleNode extends TitleNode {

    @Override
    public boolean isLanaguage() {
        return true;
    }

}
