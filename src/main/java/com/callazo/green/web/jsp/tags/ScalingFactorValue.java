/*
 * Maps unit names to multipliers relative to s, kept as decimal strings, such as m giving "60".
 */
package com.callazo.green.web.jsp.tags;

    public enum ScalingFactorValue {
        h("3600"),
        m("60"),
        s("1"),
        cs("0.01"),
        ms("0.001");

        private String factor;
        ScalingFactorValue(String factor) {
            this.factor  = factor;
        }

        public String getFactor(){
           return factor;
        }

        /**
         * Null yields "1"; an unknown or wrong-case value such as "H" or "0.5" is returned
         * unchanged.
         */
        static String passiveEvalToFactor(String value){
            if (value == null) {
                return s.getFactor();
            }
            try {
                return valueOf(value).getFactor();
            } catch (IllegalArgumentException iae) {
                return value;
            }
        }
    }
