package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

/**
 * Logic of PhotoColle uploads. PhotoColle takes photos and videos only: a file whose extension is
 * not in PhotoColleMIMEUtil's table is refused before an upload id is requested.
 */
public class PhotoColleUploaderLogicFactory implements UploaderLogicFactory<UploaderLogic> {

    @Override
    public UploaderLogic newLogic() {
        return new UploaderLogic() {
            @Override
            void startUpload(KiiUploaderImpl uploader, UPState state) throws TerminatedException {
                String name = uploader.getSourceFile().getName();
                int dot = name.lastIndexOf('.');
                String extension = (dot < 0) ? null : name.substring(dot + 1);
                if (PhotoColleMIMEUtil.getMIMETypeByExtension(extension) == null) {
                    state.abortGettingUploadId(uploader,
                            new IllegalArgumentException("Not a photo or video: " + name));
                    return;
                }
                super.startUpload(uploader, state);
            }
        };
    }
}
