// Stand-in for Touhou Little Maid's ArrayParameter: an array schema with item schema, size range and uniqueness.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

public class ArrayParameter extends Parameter {
    private ArrayParameter() {
        super("array");
    }

    public static ArrayParameter create() {
        return new ArrayParameter();
    }

    public ArrayParameter setItems(Parameter items) {
        schema.add("items", items.toJson());
        return this;
    }

    public ArrayParameter setRange(int minItems, int maxItems) {
        schema.addProperty("minItems", minItems);
        schema.addProperty("maxItems", maxItems);
        return this;
    }

    public ArrayParameter setUniqueItems(boolean uniqueItems) {
        schema.addProperty("uniqueItems", uniqueItems);
        return this;
    }
}
