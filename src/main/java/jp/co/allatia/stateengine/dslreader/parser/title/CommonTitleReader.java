/*
 * Parses a plain "kind name" title: the kind is the text before the first space and the trimmed
 * rest is the name; a <...> part, if any, becomes templateName and is cut from the name, so "k
 * Order<T>" gives kind "k", name "Order" and template "T".
 */
package jp.co.allatia.stateengine.dslreader.parser.title;

import jp.co.allatia.stateengine.dslreader.parser.title.node.TitleNode;

/**
 * 通常的Title 读取
 *
 */
public class CommonTitleReader extends TitleReader {

    public CommonTitleReader(String namespace) {
        super(namespace);
    }

    @Override
    protected TitleNode execute(String title) {

        String datomKind = title.substring(0, title.indexOf(" "));
        String name = title.substring(datomKind.length()).trim();
        TitleNode ret = new TitleNode();
        ret.setDatomKind(datomKind);
        ret.setName(name);
        String templateName = getTemplateName(ret.getName());
        if (templateName != null) {
            ret.setName(getNameWithoutTemplateName(name));
        }
        ret.setTemplateName(templateName);
        return ret;
    }
}
