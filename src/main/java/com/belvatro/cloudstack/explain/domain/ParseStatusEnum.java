package com.belvatro.cloudstack.explain.domain;

/**
 * Whether the source SQL of a variant could be parsed; 0 is left for no status set.
 */
public enum ParseStatusEnum {
    /**
     * These codes are stored as ints, as in the parseStatus column, so changing one changes what
     * stored rows mean.
     */
    SUCCESS(1),
    FAILURE(2);

    private final int code;

    ParseStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
