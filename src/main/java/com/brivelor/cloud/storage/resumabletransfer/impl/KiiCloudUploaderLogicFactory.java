package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Logic of uploads to the holders of the cloud (bucket objects).
 */
public class KiiCloudUploaderLogicFactory implements UploaderLogicFactory<UploaderLogic> {

    @Override
    public UploaderLogic newLogic() {
        return new UploaderLogic();
    }
}
