/*
 * Holds three ratings that are set once in the constructor and read through getters. The fields
 * are final, so a rating cannot change after it is created, and the code puts no range on the
 * values.
 */
package com.lanveria.customer.service.model;

/** The user's rating of a chat session. */
public class RatingDomain {

    private final int respondRating;
    private final int attitudeRating;
    private final int experienceRating;

    public RatingDomain(int respondRating, int attitudeRating, int experienceRating) {
        this.respondRating = respondRating;
        this.attitudeRating = attitudeRating;
        this.experienceRating = experienceRating;
    }

    public int getRespondRating() {
        return respondRating;
    }

    public int getAttitudeRating() {
        return attitudeRating;
    }

    public int getExperienceRating() {
        return experienceRating;
    }
}
