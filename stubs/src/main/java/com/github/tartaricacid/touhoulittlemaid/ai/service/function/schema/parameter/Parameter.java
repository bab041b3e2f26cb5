// Stand-in for Touhou Little Maid's function-call schema Parameter: a JSON-schema node the tools build.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

import com.google.gson.JsonObject;

public abstract class Parameter {
    protected final JsonObject schema = new JsonObject();

    protected Parameter(String type) {
        schema.addProperty("type", type);
    }

    /** The JSON schema built so far (a copy). */
    public JsonObject toJson() {
        return schema.deepCopy();
    }
}
