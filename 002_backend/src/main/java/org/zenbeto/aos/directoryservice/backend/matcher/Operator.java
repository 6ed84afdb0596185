package org.zenbeto.aos.directoryservice.backend.matcher;

/**
 * An enumeration of the operators that make up queries.
 * Each operator also has a level of precedence (used for parsing)
 */

public enum Operator {
    //the operators
    Equal('=', OperatorType.Binary, 2),
    /**
     * Equal and the comparisons bind tighter than & and |, so ST=va&x>1 groups as (ST=va)&(x>1).
     * Not is lowest, so !a=b negates the whole comparison.
     */
    Or('|', OperatorType.Binary, 1),
    GT('>', OperatorType.Binary, 2),
    LT('<', OperatorType.Binary, 2),
    And('&', OperatorType.Binary, 1),
    Not('!', OperatorType.Unary, 0),
    /**
     * Lowest priority, so nothing ranks below it. Its space character never reaches lookup because
     * the parser strips spaces first.
     */
    Sentinel(' ', OperatorType.Sentinel, -1);

    //a static method used in the parser
    public static boolean isOfType(char c, OperatorType type) {
        for (Operator op : values()) {
            // Both character and type must match, so '!' is not taken as binary and '(' matches
            // nothing.
            if (op.representation == c && op.type == type) {
                return true;
            }
        }
        return false;
    }

    //an enum for the various operator types
    enum OperatorType {
        Binary, Unary, Sentinel
    }

    ;

    //this operator's type. set to OperatorType.Sentinel in
    //parse sequences
    OperatorType type;

    //used for parsing
    int priority;

    //the actual string representation of the operator (ie. '=' for Equal)
    char representation;

    /**
     * sets up one of the operators
     *
     * @param priority       priority of the operator. see the Parser class
     * @param representation operator string representation (ie '=')
     * @param type           operator type. unary, binary, or sentinel
     */

    Operator(char representation, OperatorType type, int priority) {
        this.type = type;
        this.priority = priority;
        this.representation = representation;
    }

    /**
     * used for parsing.  checks if the calling operator has a higher
     * priority than op
     *
     * @param op an operator to preced
     * @return true if the calling operator precedes op, false otherwise
     */

    public boolean precedes(Operator op) {
        // A sentinel never yields, which stops the parser popping past the bottom of the stack or
        // an open parenthesis.
        if (this.type == OperatorType.Sentinel)
            return false;
        // The comparison is strict, so equal priorities do not pop each other and a|b&c groups as
        // a|(b&c).
        return this.priority > op.priority;
    }

    /**
     * checks if the calling operator has a lower priority than op
     *
     * @param op an operator to compare with
     * @return true if the calling operator has a lower priority than op
     */

    public boolean succeeds(Operator op) {
        return (this.priority < op.priority);
    }

    /**
     * returns the operator matching to a certain character
     *
     * @param c character used for searching
     * @return operator if found, null otherwise
     */

    public static Operator getOperator(char c) {
        for (Operator op : values()) {
            if (op.representation == c) {
                return op;
            }
        }
        // Parentheses are not operators here and give null.
        return null;
    }

    /**
     * get a nice representation of this operator (just a string)
     *
     * @return the standard string representation of the operator
     */

    @Override
    public String toString() {
        return String.valueOf(representation);
    }
}
