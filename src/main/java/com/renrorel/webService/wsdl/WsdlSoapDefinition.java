package com.renrorel.webService.wsdl;

import com.renrorel.webService.WebServiceDefinition;

import java.util.List;

/**
 * This interface extracts data from a SOAP wsdl file. The data
 * extracted is: Operation Names, Location, SOAPAction.
 *
 */
public interface WsdlSoapDefinition extends WebServiceDefinition
{
    /**
     * The implementing instance must return the namespace of the given
     * operation. If the operation argument isn't defined it will throw an
     * exception.
     *
     * @param operationName
     *            the operation to find the namespace for.
     * @return the namespace of the given operation.
     * @throws Exception
     *             if the operation isn't defined.
     */
    public String getOperationInputNamespace(String operationName) throws Exception;

    /**
     * The implementing instance must return the namespace of the given
     * operation. If the operation argument isn't defined it will throw an
     * exception.
     *
     * @param operationName
     *            the operation to find the namespace for.
     * @return the namespace of the given operation.
     * @throws Exception
     *             if the operation isn't defined.
     */
    public String getOperationOutputNamespace(String operationName) throws Exception;

    /**
     * The implementing instance must return the encoding style of the given
     * operation. If the operation argument isn't defined it will throw an
     * exception.
     *
     * @param operationName
     *            the operation to find the encoding style for.
     * @return the encoding style of the given operation.
     * @throws Exception
     *             if the operation isn't defined.
     */
    public List getOperationInputEncodingStyle(String operationName) throws Exception;

    /**
     * The implementing instance must return the encoding style of the given
     * operation. If the operation argument isn't defined it will throw an
     * exception.
     *
     * @param operationName
     *            the operation to find the encoding style for.
     * @return the encoding style of the given operation.
     * @throws Exception
     *             if the operation isn't defined.
     */
    public List getOperationOutputEncodingStyle(String operationName) throws Exception;

    /**
     * The implementing instance must return the SOAPAction of the given
     * operation. If the operation argument isn't defined it will throw an
     * exception.
     *
     * @param operationName
     *            the operation to find the SOAPAction for.
     * @return the SOAPAction of the given operation.
     * @throws Exception
     *             if the operation isn't defined.
     */
    public String getOperationSoapAction(String operationName) throws Exception;

    /**
     * The implementing instance must return the location Url to the service of
     * the given operation. If the operation argument isn't defined it will
     * throw an exception.
     *
     * @param operationName
     *            the operation to find the location URL for.
     * @return the location Url to the service of the given operation.
     * @throws Exception
     *             if the operation isn't defined.
     */
    public String getOperationLocation(String operationName) throws Exception;
} // WsdlSoapDefinition interface
