/*
 * Pairs a measurement type with its double value. The nested enum maps the integer codes of types
 * to enum values and back.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * One measured value of a lock's public state, already scaled.
 */
public class Measurement {

    private final MeasurementType measurementType;
    private final double value;

    public Measurement(MeasurementType measurementType, double value) {
        this.measurementType = measurementType;
        this.value = value;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }

    public double getValue() {
        return value;
    }

    public enum MeasurementType {
        /**
         * Codes start at 1 and are not ordinals: BatteryVoltage has ordinal 0 but code 1, so use
         * getIntValue, not ordinal(), for the code.
         */
        BatteryVoltage(1),
        Temperature(2),
        BatteryWarningLevel(3);

        private final int intValue;

        MeasurementType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Null for an unknown code.
         */
        public static MeasurementType fromIntValue(int value) {
            // A linear scan over the three values; fromIntValue(0) or fromIntValue(4) returns
            // null, which callers must handle.
            for (MeasurementType type : values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
