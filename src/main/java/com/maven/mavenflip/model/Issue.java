/*
 * Holds one magazine issue's catalogue data, purchase state, reading position and download
 * progress as plain fields with getters and setters. DownloaderController reads dbId to match
 * queue entries, auto to decide on periodic auto-downloads and bytes to check free storage. It
 * also writes downloadStatus when an issue is queued. The constructor gives indexes and pages
 * empty lists, and getDataFormatada chooses between the two date texts.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;
import java.util.List;

public class Issue {
    private String preview;
    private String capaedicao;
    private String titulo;
    private String numero;
    private String ed;
    private String id;
    private String metatags;
    private long data;
    private String dataDesc;
    private String dataText;
    private String linkshare;
    private String description;
    private String Acesso;
    private List<Index> indexes;
    private List<Page> pages;
    private String price;
    private String pricePlay;
    private String sku;
    private String adMagSmart;
    private String periodicidade;
    private String cd;
    private int buy;
    private int favority;
    private int lastreadpage;
    /**
     * Set to 10 by DownloaderController when the issue is queued, then saved to the repository.
     */
    private int downloadStatus;
    private int downloadMax;
    private int downloadActual;
    /**
     * Database id; the download queue matches and removes entries by this value, not by the string
     * id.
     */
    private int dbId;
    private long dataDownload;
    private long dataUpdate;
    private String categorias;
    /**
     * A value of 1 marks the issue for the periodic auto-download check in DownloaderController.
     */
    private int auto;
    /**
     * Size compared against free internal memory before a download: an equal or larger value
     * blocks it, and 0 leaves the storage-dialog flag unchanged.
     */
    private long bytes;

    // ID do Publish
    private Integer idPublish;

    /**
     * Starts with empty index and page lists, so getIndexes and getPages return empty lists, not
     * null, until a setter replaces them.
     */
    public Issue(){
        this.setIndexes(new ArrayList<Index>());
        this.setPages(new ArrayList<Page>());
    }

    /**
     * Joins ed, title and cover with colons, and unset fields print as null; e.g. ed "12", title
     * "Jan" and no cover give "12:Jan:null".
     */
    public String toString() {
        return ed + ":" + getTitulo() + ":" + capaedicao;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public String getPeriodicidade() {
        return periodicidade;
    }

    public void setPeriodicidade(String periodicidade) {
        this.periodicidade = periodicidade;
    }

    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getCapaedicao() {
        return capaedicao;
    }

    public void setCapaedicao(String capaedicao) {
        this.capaedicao = capaedicao;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAcesso() {
        return Acesso;
    }

    public void setAcesso(String acesso) {
        Acesso = acesso;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    /**
     * Boxed, so it returns null when never set.
     */
    public Integer getIdPublish() {
        return idPublish;
    }

    public void setIdPublish(Integer idPublish) {
        this.idPublish = idPublish;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }


    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadMax() {
        return downloadMax;
    }

    public void setDownloadMax(int downloadMax) {
        this.downloadMax = downloadMax;
    }

    public int getDownloadActual() {
        return downloadActual;
    }

    public void setDownloadActual(int downloadActual) {
        this.downloadActual = downloadActual;
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    /**
     * Stores the given list itself, so later changes to the caller's list show through getIndexes;
     * setPages works the same way.
     */
    public void setIndexes(List<Index> indexes) {
        this.indexes = indexes;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    public String getDataDesc() {
        return dataDesc;
    }

    public void setDataDesc(String dataDesc) {
        this.dataDesc = dataDesc;
    }

    public String getDataText() {
        return dataText;
    }

    /**
     * Prefers dataText when it is non-null and non-empty, otherwise returns dataDesc, which may
     * itself be null; e.g. dataText "" and dataDesc "Edição especial" give "Edição especial".
     */
    public String getDataFormatada() {
        if(dataText!=null && !dataText.isEmpty()) {
            return dataText;
        } else {
            return dataDesc;
        }
    }

    public void setDataText(String dataText) {
        this.dataText = dataText;
    }

    public String getLinkshare() {
        return linkshare;
    }

    public void setLinkshare(String linkshare) {
        this.linkshare = linkshare;
    }


    public String getMetatags() {
        return metatags;
    }

    public void setMetatags(String metatags) {
        this.metatags = metatags;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getBuy() {
        return buy;
    }

    public void setBuy(int buy) {
        this.buy = buy;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPricePlay() {
        return pricePlay;
    }

    public void setPricePlay(String pricePlay) {
        this.pricePlay = pricePlay;
    }

    public int getFavority() {
        return favority;
    }

    public void setFavority(int favority) {
        this.favority = favority;
    }

    public int getLastreadpage() {
        return lastreadpage;
    }

    public void setLastreadpage(int lastreadpage) {
        this.lastreadpage = lastreadpage;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getAdMagSmart() {
        return adMagSmart;
    }

    public void setAdMagSmart(String adMagSmart) {
        this.adMagSmart = adMagSmart;
    }

    public long getDataUpdate() {
        return dataUpdate;
    }

    public void setDataUpdate(long dataUpdate) {
        this.dataUpdate = dataUpdate;
    }

    public long getDataDownload() {
        return dataDownload;
    }

    public void setDataDownload(long dataDownload) {
        this.dataDownload = dataDownload;
    }

    public String getCategorias() {
        return categorias;
    }

    public void setCategorias(String categorias) {
        this.categorias = categorias;
    }

    public int getAuto() {
        return auto;
    }

    public void setAuto(int auto) {
        this.auto = auto;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

}
