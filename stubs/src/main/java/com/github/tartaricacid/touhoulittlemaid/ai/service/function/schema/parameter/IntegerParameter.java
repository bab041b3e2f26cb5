// Stand-in for Touhou Little Maid's IntegerParameter: an integer schema with description and bounds.
package com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter;

public class IntegerParameter extends Parameter {
    private IntegerParameter() {
        super("integer");
    }

    public static IntegerParameter create() {
        return new IntegerParameter();
    }

    public IntegerParameter setDescription(String description) {
        schema.addProperty("description", description);
        return this;
    }

    public IntegerParameter setMinimum(int minimum) {
        schema.addProperty("minimum", minimum);
        return this;
    }

    public IntegerParameter setMaximum(int maximum) {
        schema.addProperty("maximum", maximum);
        return this;
    }
}
