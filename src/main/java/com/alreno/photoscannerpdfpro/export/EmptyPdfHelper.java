/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.alreno.photoscannerpdfpro.export;

public class EmptyPdfHelper {}
