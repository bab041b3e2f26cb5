// Stand-in for Touhou Little Maid's BoolParameter: a boolean schema with a description.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

public class BoolParameter extends Parameter {
    private BoolParameter() {
        super("boolean");
    }

    public static BoolParameter create() {
        return new BoolParameter();
    }

    public BoolParameter setDescription(String description) {
        schema.addProperty("description", description);
        return this;
    }
}
