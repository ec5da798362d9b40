// Stand-in for the Facebook SDK's GraphResponse: the response handed with a Graph API result; no Graph API is reached here, so it carries nothing.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
