package org.zenbeto.aos.directoryservice.backend.matcher;

import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordEntry;
import org.zenbeto.aos.directoryservice.QuerySyntaxException;

/*
 * This implementation has a few problems.  If you enter in a bad query, it
 * will throw an exception that isn't the Exception used by the Parser class.
 * The query format is very loose and could use some better rules.
 */

/**
 * A Node in the query parse tree, can have at most two child nodes
 * Leaf nodes hold the text of a DSRecord key or value (ie ST or va)
 */

public class Node {

    //the operator represented by this node
    private Operator op = null;

    //two child nodes
    private Node left = null;
    private Node right = null;

    //this nodes type (LEAF represents a DSRecord key or value)
    private NodeType type;

    //the kinds of node
    enum NodeType {
        LEAF, NONLEAF
    }

    //holds the DSRecord entry information
    private String text = null;

    //constructors for Nodes
    public Node(String text) throws QuerySyntaxException {
        // Leaves come from the parser's run of terminal characters. An empty run, such as a stray
        // operator or an unknown character where an operand is expected, is rejected here as a
        // syntax error.
        if (text.length() == 0)
            throw new QuerySyntaxException("empty string cannot be converted to node");
        type = NodeType.LEAF;
        this.text = text;
    }

    /**
     * Unary form, used for Not. Right stays null, which toString relies on to leave out the comma.
     */
    public Node(Operator op, Node left) {
        type = NodeType.NONLEAF;
        this.op = op;
        this.left = left;
    }

    public Node(Operator op, Node left, Node right) {
        type = NodeType.NONLEAF;
        this.op = op;
        this.left = left;
        this.right = right;
    }

    //get nice string representation of node
    @Override
    public String toString() {
        if (type == NodeType.LEAF) //return DSRecord entry text
            return text;
        else if (type == NodeType.NONLEAF) {

            //return text representation of this node
            StringBuffer sb = new StringBuffer();
            sb.append(op.toString());
            sb.append("(");

            // Example: the tree for ST=va&x=y prints as &(=(ST,va),=(x,y)), while a unary node
            // prints as !(x).
            sb.append(left.toString());

            if (right != null) {
                sb.append(",");
            }

            if (right != null) {
                sb.append(right.toString());
            }

            sb.append(")");

            return sb.toString();
        }
        return "error";
    }

    /**
     * evaluates the query represented by the Node
     *
     * @param r the DSRecord to evaluate against
     * @return true if the record matches this query
     */

    public boolean matches(DSRecord r) {
        if (op == Operator.Equal) {
            // Children are compared by their text, so a non-leaf child would be looked up by its
            // printed form.
            return r.contains(left.toString(), right.toString());
        } else if (op == Operator.Or) {
            return left.matches(r) || right.matches(r);
        } else if (op == Operator.And) {
            return left.matches(r) && right.matches(r);
        } else if (op == Operator.Not) {
            return !left.matches(r);
        } else if (op == Operator.GT) {
            DSRecordEntry entry = r.getEntry(left.toString());
            // Both the stored value and the right operand are read as decimal ints. A non-numeric
            // one throws NumberFormatException out of matches.
            if (Integer.parseInt((String) entry.getValue()) > Integer.parseInt(right.toString()))
                return true;
        } else if (op == Operator.LT) {
            DSRecordEntry entry = r.getEntry(left.toString());
            if (Integer.parseInt((String) entry.getValue()) < Integer.parseInt(right.toString()))
                return true;
        }
        // Leaf nodes, and comparisons that do not hold, evaluate to false.
        return false;
    }
}
