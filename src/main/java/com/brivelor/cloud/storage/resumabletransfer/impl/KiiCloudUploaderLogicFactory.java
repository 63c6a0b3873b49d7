package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Logic of uploads to Kii Cloud holders.
 */
public class KiiCloudUploaderLogicFactory implements UploaderLogicFactory<UploaderLogic> {

    @Override
    public UploaderLogic newLogic() {
        return new UploaderLogic();
    }
}
