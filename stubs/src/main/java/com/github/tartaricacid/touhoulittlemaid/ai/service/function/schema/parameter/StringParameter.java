// Stand-in for Touhou Little Maid's StringParameter: a string schema with description, enum and length limits.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

import com.google.gson.JsonArray;

public class StringParameter extends Parameter {
    private StringParameter() {
        super("string");
    }

    public static StringParameter create() {
        return new StringParameter();
    }

    public StringParameter setDescription(String description) {
        schema.addProperty("description", description);
        return this;
    }

    public StringParameter addEnumValues(String... values) {
        JsonArray array = schema.has("enum") ? schema.getAsJsonArray("enum") : new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        schema.add("enum", array);
        return this;
    }

    public StringParameter setRange(int minLength, int maxLength) {
        schema.addProperty("minLength", minLength);
        schema.addProperty("maxLength", maxLength);
        return this;
    }

    public StringParameter setMaxLength(int maxLength) {
        schema.addProperty("maxLength", maxLength);
        return this;
    }
}
