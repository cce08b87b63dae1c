package com.lanveria.customer.service.utils;

/**
 * Which feedback screen a tab adapter serves: advice, complaint (appeal) or report (inform).
 */
public enum TabIds {
    COMMENTS, COMPLAIN, INFORM
}
