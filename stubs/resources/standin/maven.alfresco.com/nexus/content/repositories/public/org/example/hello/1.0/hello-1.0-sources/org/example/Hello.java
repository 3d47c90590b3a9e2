/*
 * Prints hello to standard output.
 */
package org.example;

public class Hello {
	public static void main(String[] args) {
		System.out.println("hello");
	}
}
