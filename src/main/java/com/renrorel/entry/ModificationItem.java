/*
 * Pairs an Attribute with a one-character operation code; both are set once by the constructor and
 * only read back afterwards, using symbols rather than the letter codes Attribute uses.
 */
package com.renrorel.entry;

/**
 * This class represents a modification to be applied on an attribute
 */
public class ModificationItem {
        public static final char REPLACE_ATTRIBUTE = '=';
        public static final char ADD_ATTRIBUTE = '+';
        public static final char REMOVE_ATTRIBUTE = '-';

        char operation;
        Attribute attribute;

        /**
         * Stores both arguments as given, without checking the code against the three constants.
         */
        public ModificationItem(char operation, Attribute attribute) {
            this.operation = operation;
            this.attribute = attribute;
        }

        public Attribute getAttribute() {
            return attribute;
        }

        public char getModificationOp() {
            return operation;
        }
}
