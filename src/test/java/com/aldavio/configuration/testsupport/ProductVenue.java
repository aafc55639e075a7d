package com.aldavio.configuration.testsupport;

/** The typed object of the "/Product/Venues" configs that {@link ProductDescriptorJar}'s descriptor describes. */
public class ProductVenue {

    private String name;
    private Integer port;
    private Boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
