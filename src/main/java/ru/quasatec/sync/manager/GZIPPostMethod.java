/*
 * A commons-httpclient POST that marks its body as gzip-encoded by setting Content-Encoding on
 * every execute; the caller must compress the body itself, as SyncManager.postToServer does.
 */
package ru.quasatec.sync.manager;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.PostMethod;

public class GZIPPostMethod extends PostMethod {

	public GZIPPostMethod() {
		super();
	}
	
	public GZIPPostMethod(String uri) {
		super(uri);
	}
	
	@Override
	public int execute(HttpState state, HttpConnection conn)
			throws HttpException, IOException {
		
		// setRequestHeader overwrites an earlier value, so repeated executes keep a single header.
		setRequestHeader("Content-Encoding", "gzip");
		return super.execute(state, conn);
	}
	
}
