/*
 * Gets the JAXM connection and message factory from a JaxmContext and copies them into page
 * attributes for the tag's body. It also adds the web application's base URI as a page attribute.
 * The liaison links the JaxmContext's attribute calls to servlet context attributes. The JNDI name
 * defaults to "Sender".
 */
package com.sun.xml.messaging.tags.jsp;

import com.sun.xml.messaging.tags.JaxmContext;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class JaxmContextTag extends    BodyTagSupport  {
  JaxmContext jaxmCtx;

  public JaxmContextTag() {
    jaxmCtx = JaxmContext.getJaxmContext();
  }

  public int  doEndTag()
    throws JspException {

    return EVAL_PAGE;
  }

  public int doStartTag()
    throws JspException {

    // The liaison is attached and pointed at the servlet context before execute runs, since its
    // methods dereference pctx.
    jaxmCtx.setAttributeLiaison( pctxL );
    try {

      pctxL.setContext(  pageContext.getServletContext() );

      // Only fills in the default when setJndiLookup gave no name.
      if( jaxmCtx.getJndiLookup() == null ) {
        jaxmCtx.setJndiLookup("Sender"); }
      jaxmCtx.execute();
      Object connection = jaxmCtx.getAttribute("jaxmConnection");
      pageContext.setAttribute("jaxmConnection", connection );

      Object messageFactory = jaxmCtx.getAttribute("jaxmMessageFactory");
      pageContext.setAttribute("jaxmMessageFactory", messageFactory );

      /* make jaxmPageURI available to callers  */

      HttpServletRequest r = (HttpServletRequest)pageContext.getRequest();

    StringBuffer sb = new StringBuffer();
    sb.append( r.getScheme());
    sb.append( "://" );
    sb.append( r.getServerName());
    sb.append( ":" );
    sb.append( r.getServerPort());
    sb.append( r.getContextPath());

    String reqBase = sb.toString();

      pageContext.setAttribute("jaxmPageURI", reqBase );

    } catch( Exception ex ){
      // Failures are only logged and the body still runs, so any attributes not yet set stay unset
      // on the page.
      jaxmCtx.dumpException( ex ) ;
    }

    return EVAL_BODY_BUFFERED;
  }


  public void  release() {
    jaxmCtx = JaxmContext.getJaxmContext();
  }

  public    void   setDebug(  int  level) {
    jaxmCtx.setDebug( level);
  }

  public    void   setJndiLookup(  String  name) {
    jaxmCtx.setJndiLookup( name);
  }

  // PageContext attribute liaison --------------------------------------

  static class PageContextLiaison            implements JaxmContext.AttributeLiaison {
    ServletContext pctx;

    public  void     setContext( ServletContext ctx ) {
      pctx = ctx;
    }

    public Object     getAttribute( String name) {
      return pctx.getAttribute( name );
    }
    /** there is no SC.getAttributes().
    */
    public Enumeration getAttributes() {
      return null;
    }

    public  void     reset() {}
    public  void setAttribute( String name, Object value ) {
      pctx.setAttribute( name ,value );
    }
  }

  /**
   * Each tag instance owns one liaison, and doStartTag sets its servlet context on every use.
   */
  PageContextLiaison pctxL = new PageContextLiaison( );
}
