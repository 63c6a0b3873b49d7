/*
 * Reads listing records from the "bds" bucket of Kii cloud storage, maps each one into a BDS model
 * and serves filtered views of them. getAllBDS runs the query sorted by creation time, skips
 * deleted records and stores the result in the bdsList field. The top-listing and price-band
 * methods each call getAllBDS again and filter what it returns rather than reading the stored
 * field. When a query fails, the list from the last successful call is returned instead.
 */
package com.fenlavel.khoaapp.services;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;
import com.fenlavel.khoaapp.modal.BDS;
import com.fenlavel.khoaapp.modal.BDSPriority;
import com.fenlavel.khoaapp.modal.BDSStatus;
import com.fenlavel.khoaapp.modal.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KiiCloudService {

    private static final String TAG = "KiiCloudService";
    /**
     * Holds the result of the last successful getAllBDS. It starts empty and each success replaces
     * it rather than appending to it.
     */
    private List<BDS> bdsList = new ArrayList<BDS>();
    
    /**
     * Returns the non-deleted listings, newest first. On an IO or app error the list from the last
     * successful call is returned, which is empty if no call has succeeded yet.
     */
    public List<BDS> getAllBDS(){
        KiiQuery allQuery = new KiiQuery();
        try { 
            // _created is Kii's creation-time field, so results come back newest first, and the
            // loop below keeps that order.
            allQuery.sortByDesc("_created");
            KiiQueryResult<KiiObject> queryResult = Kii.bucket("bds").query(allQuery);
            List<KiiObject> objList = queryResult.getResult();
            // This local list hides the field. It is stored with setBdsList only after the loop
            // ends, so a failed query leaves the previous result untouched.
            List<BDS>bdsList = new ArrayList<BDS>();
            for (KiiObject kiison: objList) {
                // Records with delete_flg 1 are skipped. Any other value, including 0, keeps the
                // record.
                int delete_flg = kiison.getInt("delete_flg");
                if (delete_flg == 1) {
                    continue;
                }
                String kiiId = kiison.getString("_id");
                String created = kiison.getString("_created");
                String coverImageUrl = kiison.getString("bds_hinh_album");
                String address = kiison.getString("dia_chi");
                String price = kiison.getString("gia");
                String area = kiison.getString("dien_tich");
                String direction = kiison.getString("huong");
                String lawType = kiison.getString("phap_ly");
                String imageList = kiison.getString("bds_danh_sach_hinh");
                int status = kiison.getInt("trang_thai_bds");
                String description = kiison.getString("mo_ta");
                String contactName = kiison.getString("lienhe_ten");
                String contactPhone = kiison.getString("lienhe_phone");
                String contactEmail = kiison.getString("lienhe_email");
                String postDate = kiison.getString("post_date");
                String title = kiison.getString("tieu_de");
                int priceValue = kiison.getInt("gia_bang_so");
                int priority = kiison.getInt("uu_tien");
                
                // Status codes other than the SELLING and CLOSE values map to UNKNOWN rather than
                // raising an error.
                BDSStatus bdsStatus = BDSStatus.UNKNOWN;
                if (status == BDSStatus.SELLING.getStatusValue()) {
                    bdsStatus = BDSStatus.SELLING;
                }
                else if (status == BDSStatus.CLOSE.getStatusValue()){
                    bdsStatus = BDSStatus.CLOSE;
                }

                BDS bds = new BDS();
                bds.setKiiId(kiiId);
                bds.setCreated(created);
                bds.setBdsCoverImageUrl(coverImageUrl);
                bds.setAddress(address);
                bds.setPrice(price);
                bds.setPriceValue(priceValue);
                bds.setArea(area);
                bds.setDirection(direction);
                bds.setLawType(lawType);
                bds.setImageUrls(imageList);
                bds.setStatus(bdsStatus);
                bds.setDescription(description);
                // Contact takes name, email and phone in that order, which differs from the order
                // the fields are read above.
                bds.setContact(new Contact(contactName, contactEmail, contactPhone));
                bds.setPostDate(postDate);
                bds.setBDSTitle(title);
                // Turns the numeric uu_tien value into the enum that BDSComparator and
                // getAllTopBDS compare on.
                bds.setBdsPriority(BDSPriority.getBDSPriorityByPriority(priority));
                bds.setDeleteFlg(delete_flg);
                bdsList.add(bds);
            }
            setBdsList(bdsList);
        }   catch (IOException e) {
            System.err.print(e.getMessage());
        } catch (AppException e) {
            System.err.print(e.getMessage());
        }
        
        return getBdsList();
    }

    public List<BDS> getBdsList() {
        return bdsList;
    }

    public void setBdsList(List<BDS> bdsList) {
        this.bdsList = bdsList;
    }
    
    /**
     * Fetches again instead of reading the stored list, keeps only listings whose priority number
     * equals HIGHEST's and preserves the newest-first order.
     */
    public List<BDS> getAllTopBDS() {
        List<BDS> bdsList = getAllBDS();
        List<BDS> bdsListBySelectedPrice = new ArrayList<BDS>();
        for (BDS bds: bdsList) {
            if (bds.getBdsPriority().getPriority() == BDSPriority.HIGHEST.getPriority()) {
                bdsListBySelectedPrice.add(bds);
            }
        }
        return bdsListBySelectedPrice;
    }
    
    /**
     * Only the six preset (prMin, prMax) pairs below filter anything. Any other pair, such as the
     * 0, 0 that AppPreference returns by default, keeps every listing.
     */
    public List<BDS> getBdsListByPrices(int prMin, int prMax) {
        List<BDS> bdsList = getAllBDS();
        List<BDS> bdsListBySelectedPrice = new ArrayList<BDS>();
        for (BDS bds: bdsList) {
            int thisBDSPriceValue = bds.getPriceValue();
            // This band keeps every price below 500, including values under 300. For example,
            // priceValue 120 is kept.
            if (prMin == 300 && prMax == 500) {
                if (thisBDSPriceValue < 500) {
                    bdsListBySelectedPrice.add(bds);
                }
            }  else if (prMin == 500 && prMax == 1000) {
                // The bands are inclusive at both ends, so a price of exactly 1000 matches this
                // band and the next one.
                if (thisBDSPriceValue >= 500 && thisBDSPriceValue <= 1000) {
                    bdsListBySelectedPrice.add(bds);
                }
            } else if (prMin == 1000 && prMax == 3000) {
                if (thisBDSPriceValue >= 1000 && thisBDSPriceValue <= 3000) {
                    bdsListBySelectedPrice.add(bds);
                }
            } else if (prMin == 3000 && prMax == 5000) {
                if (thisBDSPriceValue >= 3000 && thisBDSPriceValue <= 5000) {
                    bdsListBySelectedPrice.add(bds);
                }
            }  else if (prMin == 5000 && prMax == 7000) {
                if (thisBDSPriceValue >= 5000 && thisBDSPriceValue <= 7000) {
                    bdsListBySelectedPrice.add(bds);
                }
            }  else if (prMin == 7000 && prMax == -1) {
                if (thisBDSPriceValue > 7000) {
                    bdsListBySelectedPrice.add(bds);
                }
            } else {
                bdsListBySelectedPrice.add(bds);
            }
        }
        return bdsListBySelectedPrice;
    }

}
