/*
 * One page of nodes, with the total count carried in range.
 */
package com.pelladex.rest.model;

public class NodeList {
    public Node[] items;
    public Range range;

    public static class Range {
        public Long total;
    }
}
