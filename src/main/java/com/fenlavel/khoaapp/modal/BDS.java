/*
 * Serializable holder of one listing's fields, filled through its setters and read by the card
 * conversion, the search and the price filter. Every field type (String, int, Contact and the two
 * enums) is serializable, which writing the whole object into an Intent extra requires; a field of
 * any other type would make that write fail at run time.
 */
package com.fenlavel.khoaapp.modal;

import java.io.Serializable;

/**
 * One listing of the bucket "bds", as KiiCloudService reads it. Serializable, because it is passed
 * to BDSDetailActivity as the "BDS_DETAIL" extra.
 */
public class BDS implements Serializable {

    /**
     * Fixed, so a serialized listing still reads back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String kiiId;
    private String created;
    private String bdsCoverImageUrl;
    private String address;
    /**
     * Display text, matched as a substring by search; filterByPrices compares priceValue instead.
     */
    private String price;
    /**
     * Numeric price used for range filtering; it is 0 if never set, which passes a lower bound of
     * -1 or 0.
     */
    private int priceValue;
    private String area;
    private String direction;
    private String lawType;
    /** Image URLs separated by ";". */
    private String imageUrls;
    private BDSStatus status;
    private String description;
    /**
     * Contact must stay Serializable, or serializing the BDS extra fails.
     */
    private Contact contact;
    private String postDate;
    private String bdsTitle;
    /**
     * May stay null if never set, although BDSPriority.getBDSPriorityByPriority itself never
     * returns null.
     */
    private BDSPriority bdsPriority;
    private int deleteFlg;

    public String getKiiId() {
        return kiiId;
    }

    public void setKiiId(String kiiId) {
        this.kiiId = kiiId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getBdsCoverImageUrl() {
        return bdsCoverImageUrl;
    }

    public void setBdsCoverImageUrl(String bdsCoverImageUrl) {
        this.bdsCoverImageUrl = bdsCoverImageUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(int priceValue) {
        this.priceValue = priceValue;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getLawType() {
        return lawType;
    }

    public void setLawType(String lawType) {
        this.lawType = lawType;
    }

    public String getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setStatus(BDSStatus status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    /**
     * search reads the title through this getter and skips it when null.
     */
    public String getBDSTitle() {
        return bdsTitle;
    }

    public void setBDSTitle(String bdsTitle) {
        this.bdsTitle = bdsTitle;
    }

    public BDSPriority getBdsPriority() {
        return bdsPriority;
    }

    public void setBdsPriority(BDSPriority bdsPriority) {
        this.bdsPriority = bdsPriority;
    }

    public void setDeleteFlg(int deleteFlg) {
        this.deleteFlg = deleteFlg;
    }
}
