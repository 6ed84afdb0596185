package org.zenbeto.aos.directoryservice.backend.matcher;

import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Stack;

import org.zenbeto.aos.directoryservice.QuerySyntaxException;

public class Parser {

    //used for determining what character is a value (eg ST) rather than an operator (eg =)
    private static final char[] terminalChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_."
            .toCharArray();

    static {
        // binarySearch in mkNode gives correct answers only on a sorted array.
        Arrays.sort(terminalChars);
    }


    //input query string as a character array
    private char[] input;

    //position in the query string
    private int current;

    //the operator and operand stacks
    private Stack<Operator> operators;
    private Stack<Node> operands;


    /**
     * given a query string, this method will create a parse tree and return it
     *
     * @param inputStr the query string
     * @return a Node parse tree
     * @throws QuerySyntaxException if the query was not correctly formed
     */
    public Node parse(String inputStr) throws QuerySyntaxException {

        // Fresh stacks on every call, so leftovers from an earlier failed parse do not carry over.
        operands = new Stack<Node>();
        operators = new Stack<Operator>();

        //strip out unnecessary spaces
        inputStr = inputStr.replaceAll(" ", "");

        //blah it was a string now it's a character array
        this.input = inputStr.toCharArray();

        // Starts before the first character, so next() peeks input[0].
        current = -1;

        //inserts a sentinel operator at the bottom of the operators stack
        operators.push(Operator.Sentinel);

        //parse the expression and get the parse tree
        E(operators, operands);

        //make sure the whole input was used (next() returns a newline at the end)
        expect('\n');

        //the parse tree should now be the only thing in the operands stack
        Node topNode = operands.peek();

        return topNode;
    }

    /**
     * this method parses operators (unary and binary) and operands (nodes) and
     * links them up to form the parse tree
     *
     * @param operators an empty operators stack will produce the root node in
     *                  the operands stack
     * @param operands  used in conjunction with the above
     * @throws QuerySyntaxException
     */
    public void E(Stack<Operator> operators, Stack<Node> operands)
            throws QuerySyntaxException {

        P(operators, operands);

        //link up binary operators with nodes
        while (Operator.isOfType(next(), Operator.OperatorType.Binary)) {
            // The lookup cannot give null here because isOfType just matched the same character.
            // Pushing first reduces higher-priority operators, so for ST=va&x=y the '=' becomes
            // =(ST,va) before '&' is stacked.
            pushOperator(Operator.getOperator(next()), operators, operands);
            consume();
            P(operators, operands);
        }

        //empty the operators stack
        while (!operators.isEmpty() && operators.peek() != Operator.Sentinel)
            popOperator(operators, operands);
    }

    /**
     * pushes an operator into the operators stack.  before pushing, operators
     * are popped from the stack while the top of stack precedes the
     * operator being pushed
     *
     * @param op        operator to push
     * @param operators the operator stack
     * @param operands  the operand stack
     * @throws QuerySyntaxException if the stack is somehow emptied in the process
     */

    private void pushOperator(Operator op, Stack<Operator> operators,
                              Stack<Node> operands) throws QuerySyntaxException {

        try {
            // Stops at a Sentinel because it never precedes, so only the current parenthesized
            // group is reduced.
            while (!operators.isEmpty() && operators.peek().precedes(op))
                popOperator(operators, operands);
        } catch (EmptyStackException e) {
            e.printStackTrace();
            throw new QuerySyntaxException();
        }

        operators.push(op);
    }

    /**
     * pops an operator off the operator stack and tosses it into the operands
     * stack along with one (unary operator) or two (binary operator) nodes
     * this builds up the parse tree when the stacks are emptied in E
     *
     * @param operators the operator stack
     * @param operands  the operand stack
     */

    private void popOperator(Stack<Operator> operators, Stack<Node> operands) {
        // Operands come off in reverse order, so the later one becomes the right child.
        if (!operators.isEmpty() && operators.peek().type == Operator.OperatorType.Binary) {
            //binary operator
            Node right = operands.pop();
            Node left = operands.pop();
            operands.push(mkNode(operators.pop(), left, right));
        } else {     //unary operator
            // A unary operator takes a single operand.
            operands.push(mkNode(operators.pop(), operands.pop()));
        }
    }

    //wrapper methods for readability when called
    private Node mkNode(Operator operator, Node left, Node right) {
        return new Node(operator, left, right);
    }

    private Node mkNode(Operator operator, Node left) {
        return new Node(operator, left);
    }

    //builds a leaf node from the terminal characters that follow
    private Node mkNode() throws QuerySyntaxException {

        StringBuffer sb = new StringBuffer();

        // Stops at the first non-terminal character, including the '\n' end marker, so an empty
        // run reaches the check in the Node constructor.
        while (Arrays.binarySearch(terminalChars, next()) >= 0) {
            sb.append(next());
            consume();
        }

        return new Node(sb.toString());
    }

    /**
     * looks at input stream and decides whether the next token is an operator
     * (unary operator or '(' ) or a primary node value to push into the operands
     * stack.
     *
     * @param operators the operator stack
     * @param operands  the operands stack
     * @throws QuerySyntaxException
     */

    public void P(Stack<Operator> operators, Stack<Node> operands)
            throws QuerySyntaxException {

        char next = next();
        if (Operator.isOfType(next, Operator.OperatorType.Unary)) {
            //if unary
            operators.push(Operator.getOperator(next));
            consume();
            // The recursion lets unary operators stack. For example, !!a builds !(!(a)).
            P(operators, operands);
        } else if (next == '(') {
            //else if left parenthesis
            consume();
            // The Sentinel acts as a floor, so E inside the group reduces only down to it. After
            // the closing ')' is checked it is popped to expose the outer operators again.
            operators.push(Operator.Sentinel);
            E(operators, operands);
            // A missing ')' throws QuerySyntaxException here.
            expect(')');
            operators.pop();
        } else
            operands.push(mkNode());    //otherwise, push a leaf node
    }

    /**
     * Returns the character after the one we are currently looking at
     *
     * @return the next character in the input stream.  if at the end of the
     * input stream, returns a newline
     */
    public char next() {
        // '\n' stands for end of input and is what the final expect in parse matches.
        if (current < (input.length - 1))
            return input[current + 1];
        else
            return '\n';
    }

    /**
     * expects the next character in the input stream to be a certain
     * character. if it isn't, throw an exception
     *
     * @param expected the character you expect to find
     * @throws QuerySyntaxException if the character isn't the one you expect
     */

    public void expect(char expected) throws QuerySyntaxException {
        if (next() != expected)
            throw new QuerySyntaxException();
        consume();
    }

    /**
     * points the input stream to the next character
     */
    public void consume() {
        ++current;
    }
}
