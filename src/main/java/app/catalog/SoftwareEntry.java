/*
 * Holds the six metadata strings of one catalog entry. copy lets the catalog clone a per-software
 * template into a separate entry for each dump. Getters and setters read and write the public
 * fields directly.
 */
package app.catalog;

import java.io.Serializable;

public class SoftwareEntry implements Serializable {

    public String title;
    public String system;
    public String company;
    public String year;
    public String country;
    public String originalName;

    /**
     * A field-by-field shallow copy; sharing the String references is harmless because strings are
     * immutable, and later setters on the copy leave the template unchanged.
     */
    public SoftwareEntry copy() {
        SoftwareEntry result = new SoftwareEntry();
        result.title = this.title;
        result.system = this.system;
        result.company = this.company;
        result.year = this.year;
        result.country = this.country;
        result.originalName = this.originalName;
        return result;
    }

    public String getCompany() {
        return company;
    }

    public String getCountry() {
        return country;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getSystem() {
        return system;
    }

    public String getTitle() {
        return title;
    }

    public String getYear() {
        return year;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setYear(String year) {
        this.year = year;
    }

}
