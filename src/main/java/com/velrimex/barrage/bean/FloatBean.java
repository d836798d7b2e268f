/*
 * Declares an empty class that has no fields or methods of its own.
 */
package com.velrimex.barrage.bean;

public class FloatBean {
}
