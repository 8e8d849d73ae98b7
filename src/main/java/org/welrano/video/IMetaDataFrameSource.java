/*
 * Frame source that can also report string key-value metadata.
 */
package org.welrano.video;

import java.util.Map;

public interface IMetaDataFrameSource extends IFrameSource {
	
	public abstract boolean hasMetaDataSupport();
	
	public abstract Map<String, String> getMetadata();

}
