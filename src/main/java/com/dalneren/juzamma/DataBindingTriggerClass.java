/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.dalneren.juzamma;

public class DataBindingTriggerClass {
}
