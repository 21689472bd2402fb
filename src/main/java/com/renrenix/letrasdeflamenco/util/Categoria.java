/*
 * Pairs a category key with its display name, and orders categories alphabetically by name.
 */
package com.renrenix.letrasdeflamenco.util;

public class Categoria implements Comparable<Categoria> {

    public String key_cate = "";
    public String name = "";

    public Categoria(String key, String name){
        this.key_cate = key;
        this.name = name;
    }

    @Override
    public int compareTo(Categoria other) {
        // String.compareTo is case-sensitive, so "Zambra" sorts before "alegrías".
        return this.name.compareTo(other.name);
    }
}
