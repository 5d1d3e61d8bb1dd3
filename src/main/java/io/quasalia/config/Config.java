package io.quasalia.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * * Configuration for QuasaliaLegacyPlugins 
 * * to configure the below details to establish to connection.
 */ 

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
"gatewaybaseurl",
"gatewaypath",
"authentication",
"token",
"connectionID",
"serverRetryMsec"
})
public class Config {

 /**
 * gatewaybaseurl of your QuasaLia-Legacy deployment
 * 
 */
@JsonProperty("gatewaybaseurl")
private String gatewaybaseurl;
/**
 * gatewaypath of your QuasaLia-Legacy deployment
 * 
 */
@JsonProperty("gatewaypath")
private String gatewaypath;
/**
 * token for your LDAP deployment
 * 
 */
@JsonProperty("token")
private String token;
/**
 * connectionID of your QuasaLia-Legacy deployment
 * 
 */
@JsonProperty("connectionID")
private String connectionID;
/**
 * delay in milisecond to reconnect to the server when the internet connectivity is lost
 * 
 */

@JsonProperty("reconnectionDelayMax")
private Integer reconnectionDelayMax;
// Keys missing from @JsonPropertyOrder, such as this one, reconnectionDelayMax and vhost, are
// written after the listed keys.
@JsonProperty("reconnectionDelay")
private Integer reconnectionDelay;
/**
 * authentication information of the LDAP service
 * 
 */
@JsonProperty("authentication")
private Map<String,Object> ldapAuthentication;
// Collects unknown JSON keys through the any-setter. @JsonIgnore stops the map itself from being
// written as a nested "additionalProperties" key, and the any-getter writes its entries back at
// the top level.
@JsonIgnore
private Map<String, Object> additionalProperties = new HashMap<String, Object>();

@JsonProperty("vhost")
private String vhost;

@JsonProperty("gatewaybaseurl")
public String getGatewaybaseurl() {
    return gatewaybaseurl;
}

@JsonProperty("gatewaybaseurl")
public void setGatewaybaseurl(String gatewaybaseurl) {
    this.gatewaybaseurl = gatewaybaseurl;
}

@JsonProperty("gatewaypath")
public String getGatewaypath() {
    return gatewaypath;
}

@JsonProperty("gatewaypath")
public void setGatewaypath(String gatewaypath) {
    this.gatewaypath = gatewaypath;
}

// The JSON key is "authentication". The LDAP classes read its "DirectoryService" entry.
@JsonProperty("authentication")
public void setLdapAuthentication(Map<String, Object> authentication) {
    this.ldapAuthentication = authentication;
}

@JsonProperty("authentication")
public Map<String, Object> getLdapAuthentication() {
    return ldapAuthentication;
}
/**
 * token for your QuasaLia-Legacy deployment
 * 
 */
@JsonProperty("token")
public String getToken() {
    return token;
}

/**
 * token for your QuasaLia-Legacy deployment
 * 
 */
@JsonProperty("token")
public void setToken(String token) {
    this.token = token;
}

/**
 * connectionID of your QuasaLia-Legacy deployment
 * 
 */
@JsonProperty("connectionID")
public String getConnectionID() {
    return connectionID;
}

/**
 * connectionID of your QuasaLia-Legacy deployment
 * 
 */
@JsonProperty("connectionID")
public void setConnectionID(String connectionID) {
    this.connectionID = connectionID;
}

/**
 * delay in milisecond to reconnect to the server when the internet connectivity is lost
 * 
 */
@JsonProperty("reconnectionDelayMax")
public void setReconnectionDelayMax(Integer reconnectionDelayMax){
    this.reconnectionDelayMax = reconnectionDelayMax;
}

/**
 * delay in milisecond to reconnect to the server when the internet connectivity is lost
 * 
 */

@JsonProperty("reconnectionDelayMax")
public Integer getReconnectionDelayMax(){
    return reconnectionDelayMax;
}

/**
 * delay in milisecond to reconnect to the server when the internet connectivity is lost
 * 
 */
@JsonProperty("reconnectionDelay")
public void setReconnectionDelay(Integer reconnectionDelay){
    this.reconnectionDelay = reconnectionDelay;
}

/**
 * delay in milisecond to reconnect to the server when the internet connectivity is lost
 * 
 */

@JsonProperty("reconnectionDelay")
public Integer getReconnectionDelay(){
    return reconnectionDelay;
}

@JsonProperty("vhost")
public String getVhost() {
    return vhost;
}

@JsonProperty("vhost")
public void setVhost(String vhost) {
    this.vhost = vhost;
}

@Override
public String toString() {
    // The output follows the Jackson annotations: null fields are omitted and extra properties
    // appear as top-level keys. If serialization fails, a reflective dump is returned instead.
    ObjectMapper mapper = new ObjectMapper();
    try {
        return mapper.writeValueAsString(this);
    } catch (JsonProcessingException jpe) {
        return ToStringBuilder.reflectionToString(this);
    }
}

@JsonAnyGetter
public Map<String, Object> getAdditionalProperties() {
    // Returns the live map, so changes made by a caller affect equals and hashCode.
    return this.additionalProperties;
}

@JsonAnySetter
public void setAdditionalProperty(String name, Object value) {
    // A repeated key replaces the earlier value.
    this.additionalProperties.put(name, value);
}

@Override
public int hashCode() {
    // Hashes the same fields that equals compares, so equal configs hash alike.
    return new HashCodeBuilder().append(gatewaybaseurl).append(gatewaypath).append(ldapAuthentication).append(connectionID).append(reconnectionDelay).append(reconnectionDelayMax).append(additionalProperties).toHashCode();
}

@Override
public boolean equals(Object other) {
    // Also returns false for null.
    if ((other instanceof Config) == false) {
        return false;
    }
    if (other == this) {
        return true;
    }
    Config rhs = ((Config) other);
    // token and vhost are not compared, so configs differing only in those are equal.
    return new EqualsBuilder().append(gatewaybaseurl, rhs.gatewaybaseurl).append(gatewaypath, rhs.gatewaypath).append(connectionID, rhs.connectionID).append(reconnectionDelay, rhs.reconnectionDelay).append(reconnectionDelayMax, rhs.reconnectionDelayMax).append(ldapAuthentication, rhs.ldapAuthentication).append(additionalProperties, rhs.additionalProperties).isEquals();
}

}
