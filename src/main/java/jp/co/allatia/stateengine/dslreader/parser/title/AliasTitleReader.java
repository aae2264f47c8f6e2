/*
 * Parses a title whose keyword takes an optional alias, in the form "kind name[<template>] [as
 * alias]": the kind is the text before the first space, the rest is split on " as " into name and
 * alias, and any <...> part is then moved from the name into templateName.
 */
package jp.co.allatia.stateengine.dslreader.parser.title;

import jp.co.allatia.stateengine.dslreader.parser.title.node.AliasTitleNode;
import jp.co.allatia.stateengine.dslreader.parser.title.node.TitleNode;

/**
 * persist / effect / read / collect 的 别名对应title 读取
 *
 */
public class AliasTitleReader extends TitleReader {

    public AliasTitleReader(String namespace) {
        super(namespace);
    }

    @Override
    protected TitleNode execute(String title) {
        String datomKind = title.substring(0, title.indexOf(" "));
        String name = title.substring(datomKind.length()).trim();
        AliasTitleNode ret = new AliasTitleNode();
        ret.setDatomKind(datomKind);

        if (title.indexOf(" as ") != -1) {
            ret.setName(name.split(" as ")[0]);
            ret.setAliasName(name.split(" as ")[1]);
        } else {
            ret.setName(name);
            ret.setAliasName(name);
        }
        // For example "persist Order<T>" first gives name and alias "Order<T>", then name "Order"
        // and template "T", and the alias is reset to "Order"; with " as o" added, the alias stays
        // "o".
        String templateName = getTemplateName(ret.getName());
        if (templateName != null) {
            ret.setName(getNameWithoutTemplateName(ret.getName()));
            if (title.indexOf(" as ") == -1) {
                // without "as", the name is used as the alias
                ret.setAliasName(ret.getName());
            }
        }
        ret.setTemplateName(templateName);
        return ret;

    }
}
