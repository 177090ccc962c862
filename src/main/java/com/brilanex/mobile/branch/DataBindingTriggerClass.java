package com.brilanex.mobile.branch;

/**
 * Empty class with no fields or methods.
 */
public class DataBindingTriggerClass {
}
