/*
 * Declares an empty class with no fields or methods.
 */
package com.netease.environment.model;

public class DefaultRegex {

}
