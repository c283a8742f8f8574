/*
 * Declares an empty class with no fields or methods.
 */
package com.dortevex.android.utilslib;

public class BlockingDeque {

}
