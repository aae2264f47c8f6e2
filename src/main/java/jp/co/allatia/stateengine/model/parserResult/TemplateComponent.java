package jp.co.allatia.stateengine.model.parserResult;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import jp.co.allatia.stateengine.model.Inference;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

// 同じTemplate Nameがあると2つ以上Map of (map of Template Field)のinference をキャッシュする
// template{instance name1} :water のフィールドtype:type1,typeY
// template{instance name2} :water のフィールドtype:typeZ
//      => Source {
//             {{water -> [{Type。言っn、type1:Math.X,TypeY:Math.Y}]}...
//             {{water -> [{Type。言っn、typeZ:Math.Z}]}
//      }
public class TemplateComponent implements Serializable {
    /**
     * Nested maps are created on demand by callers. The getter exposes the live outer map, and
     * toString walks every field by reflection.
     */
    private static final long serialVersionUID = 1708753158732379411L;

    // (Template Name <fact id<Template Field,inference>>)
    private Map<String, Map<String, Map<String, Inference>>> templateFieldInference = Maps.newHashMap();

    public Map<String, Map<String, Map<String, Inference>>> getTemplateFieldInference() {
        return templateFieldInference;
    }
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
