package com.fenlavel.khoaapp.modal;

/**
 * What one row of the card list shows, made from a BDS by AppUtils.convertBDSToBDSCard. It keeps
 * that BDS, so a tapped card opens its own listing whatever order the cards are in.
 */
public class BDSCard {

    private String address;
    private String area;
    private String cardImageUrl;
    private String price;
    private String bdsDirection;
    private String postDate;
    private BDS bds;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    public void setCardImageUrl(String cardImageUrl) {
        this.cardImageUrl = cardImageUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getBdsDirection() {
        return bdsDirection;
    }

    public void setBdsDirection(String bdsDirection) {
        this.bdsDirection = bdsDirection;
    }

    public String getPostDate() {
        return postDate;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    public BDS getBds() {
        return bds;
    }

    public void setBds(BDS bds) {
        this.bds = bds;
    }
}
