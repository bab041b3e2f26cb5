// Stand-in for Touhou Little Maid's ObjectParameter: an object schema with properties and required names.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ObjectParameter extends Parameter {
    private ObjectParameter() {
        super("object");
        schema.add("properties", new JsonObject());
        schema.add("required", new JsonArray());
    }

    public ObjectParameter addProperties(String name, Parameter parameter) {
        return addProperties(name, parameter, true);
    }

    public ObjectParameter addProperties(String name, Parameter parameter, boolean required) {
        schema.getAsJsonObject("properties").add(name, parameter.toJson());
        if (required) {
            schema.getAsJsonArray("required").add(name);
        }
        return this;
    }
}
