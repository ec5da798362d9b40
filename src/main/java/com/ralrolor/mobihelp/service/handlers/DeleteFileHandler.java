/*
 * Deletes the final attachment file named by a FileDeletionRequest; a null or empty path is
 * ignored.
 */
package com.ralrolor.mobihelp.service.handlers;

import java.io.File;

import com.ralrolor.mobihelp.service.request.FileDeletionRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

public class DeleteFileHandler extends BaseRequestHandler {

  @Override
  public void init() {

  }

  @Override
  public void execute(ServiceRequest request) {
    FileDeletionRequest fileDeleteRequest = (FileDeletionRequest) request;
    String filePath = fileDeleteRequest.getFinalAttachmentFilePath();
    if(filePath != null && !filePath.isEmpty()) {
      File file = new File(filePath);
      // The boolean result is ignored, so a missing file or a failed delete passes silently.
      file.delete();
    }
  }

}
