/*
 * Declares the remote SOAP operation as a Java interface; JAX-WS builds a proxy for it, and each
 * call sends three strings in RPC style and returns the server's string reply.
 */
package com.callazo.salamander.api.client.generated;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Action;

@WebService(targetNamespace = "http://salamander.callazo.com/", name = "SalamanderService")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface SalamanderService {

    /**
     * The arguments travel as the parts arg0, arg1 and arg2; the web service client passes user,
     * password and authentication type in that order.
     */
    @WebMethod
    @Action(input = "http://salamander.callazo.com/SalamanderService/validateUserPrivilegeRequest", output = "http://salamander.callazo.com/SalamanderService/validateUserPrivilegeResponse")
    @WebResult(partName = "return")
    public java.lang.String validateUserPrivilege(
            @WebParam(partName = "arg0", name = "arg0")
            java.lang.String arg0,
            @WebParam(partName = "arg1", name = "arg1")
            java.lang.String arg1,
            @WebParam(partName = "arg2", name = "arg2")
            java.lang.String arg2
    );
}
