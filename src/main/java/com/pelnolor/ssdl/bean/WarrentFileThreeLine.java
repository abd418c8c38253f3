/*
 * Describes one interface command: the company sign, version, command and interface names, a map
 * of named Table conditions and the Args lists. It composes the other beans, so serializing it
 * also serializes the map's Table values and the Args object. The getters return those objects by
 * reference, so changes made through them show up here.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;
import java.util.Map;

public class WarrentFileThreeLine implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String CompanySign;
    private String Version;
    private String CmdName;
    private String InterfaceName;
    private Map<String, Table> DBCondition;
    /**
     * Named the same as its type Args; in expressions within this class the name resolves to this
     * field.
     */
    private Args Args;
    public String getInterfaceName()
    {
        return InterfaceName;
    }
    public void setInterfaceName(String interfaceName)
    {
        InterfaceName = interfaceName;
    }
    public String getCompanySign()
    {
        return CompanySign;
    }
    public void setCompanySign(String companySign)
    {
        CompanySign = companySign;
    }
    public String getVersion()
    {
        return Version;
    }
    public void setVersion(String version)
    {
        Version = version;
    }
    public String getCmdName()
    {
        return CmdName;
    }
    public void setCmdName(String cmdName)
    {
        CmdName = cmdName;
    }
    public Map<String, Table> getDBCondition()
    {
        return DBCondition;
    }
    public void setDBCondition(Map<String, Table> dBCondition)
    {
        DBCondition = dBCondition;
    }
    public Args getArgs()
    {
        return Args;
    }
    public void setArgs(Args args)
    {
        Args = args;
    }
    
}
