/*
 * Holds one letra's id, text and tipo; the constructor leaves starred at false.
 */
package com.renrenix.letrasdeflamenco.util;

public class Letra {

    public String id = "";
    public String letra = "";
    public String tipo = "";
    public boolean starred = false;

    public Letra(String id, String letra, String tipo){
        this.id = id;
        this.letra = letra;
        this.tipo = tipo;
    }

    public String get_id() {
        return id;
    }
}
