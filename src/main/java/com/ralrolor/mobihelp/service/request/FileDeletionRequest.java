/*
 * Service request carrying one path, finalAttachmentFilePath, set and read through a setter and a
 * getter annotated with the same name. The class only stores the path and never touches the file.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

@JsonType(name = "FileDeletionRequest")
public class FileDeletionRequest implements ServiceRequest{
    
    private String finalAttachmentFilePath;

    @JsonSetter(name = "finalAttachmentFilePath")
	public void setFinalAttachmentFilePath(String finalAttachmentFilePath) {
		this.finalAttachmentFilePath = finalAttachmentFilePath;
	}

	@JsonGetter(name = "finalAttachmentFilePath")
	public String getFinalAttachmentFilePath() {
		return finalAttachmentFilePath;
	}

}
