/*
 * Plain data holder with an int id, a cd code, several text fields and the two ints categoria and
 * ordem. Every field has one getter and one setter, and nothing is checked or derived.
 */
package com.maven.mavenflip.model;

public class Publish {
    private int id;
    private String cd;
    private String titulo;
    private String cliente;
    private String sobre;
    /**
     * An int, unlike the text fields, so it reads 0 until set rather than null.
     */
    private int categoria;
    /**
     * capa and the two background fields are plain strings and stay null until set.
     */
    private String capa;
    private String backgroundportrait;
    private String backgroundlandscape;
    private String lojaProdutoUrl;
    /**
     * ordem is 0 until set; nothing in this class sorts by it.
     */
    private int ordem;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getSobre() {
        return sobre;
    }

    public void setSobre(String sobre) {
        this.sobre = sobre;
    }

    public int getCategoria() {
        return categoria;
    }

    public void setCategoria(int categoria) {
        this.categoria = categoria;
    }

    public String getCapa() {
        return capa;
    }

    public void setCapa(String capa) {
        this.capa = capa;
    }

    public String getBackgroundportrait() {
        return backgroundportrait;
    }

    public void setBackgroundportrait(String backgroundportrait) {
        this.backgroundportrait = backgroundportrait;
    }

    public String getBackgroundlandscape() {
        return backgroundlandscape;
    }

    public void setBackgroundlandscape(String backgroundlandscape) {
        this.backgroundlandscape = backgroundlandscape;
    }

    public String getLojaProdutoUrl() {
        return lojaProdutoUrl;
    }

    public void setLojaProdutoUrl(String lojaProdutoUrl) {
        this.lojaProdutoUrl = lojaProdutoUrl;
    }

    public int getOrdem() {
        return ordem;
    }

    public void setOrdem(int ordem) {
        this.ordem = ordem;
    }
}
