package com.beltevio.engineapi.math;

/** The six faces of a block. */
public enum Face {
    NORTH, SOUTH, WEST, EAST, UP, DOWN
}
