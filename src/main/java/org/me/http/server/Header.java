/*
 * Parses an HTTP request line such as "GET /image.jpg HTTP/1.1" into method, path and version, or
 * holds those three values when they are set directly.
 */
package org.me.http.server;

public class Header
{
    public enum Method
    {
        GET ("GET"), POST ("POST"), HEAD ("HEAD"), ERR ("ERR");

        private final String m_value;
        Method (String value)
        {
            m_value = value;
        }

        public String value ()
        {
            return m_value;
        }

        public static Method parse (String value)
        {
            // Exact, case-sensitive match, so lowercase "get" or any other word maps to ERR; the
            // value must not be null because equals is called on it.
            return value.equals ("GET") ? GET : value.equals ("POST") ? POST : value.equals ("HEAD") ? HEAD : ERR;
        }
    }

    public Header (String header)
    {
        // The limit of 3 keeps any further spaces inside the version part. With fewer than two
        // parts, all three fields stay null.
        String [] defs = header.split (" ", 3);

        /* a request line without a version (HTTP/0.9) still has a method and a path */
        if (defs.length >= 2)
        {
            mMethod = Method.parse (defs [0]);
            // The path keeps any query string; HttpDocument strips it before matching.
            mPatch = defs [1];
            if (defs.length == 3)
                mVersion = defs [2];
        }
    }

    public Header (Method method, String patch, String version)
    {
        mMethod = method;
        mPatch = patch;
        mVersion = version;

    }

    public Method mMethod = null;
    public String mPatch = null;
    public String mVersion = null;

    public Method getMethod ()
    {
        return mMethod;
    }

    public void setMethod (Method method)
    {
        mMethod = method;
    }

    public String getPatch ()
    {
        return mPatch;
    }

    public void setPatch (String patch)
    {
        mPatch = patch;
    }

    public String getVersion ()
    {
        return mVersion;
    }

    public void setVersion (String version)
    {
        mVersion = version;
    }

    @Override
    public String toString ()
    {
        return "Header{" +
                "Method=" + mMethod +
                ", Patch=" + mPatch +
                ", Version=" + mVersion +
                '}';
    }
}
