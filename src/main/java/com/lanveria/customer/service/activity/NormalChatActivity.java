package com.lanveria.customer.service.activity;

/**
 * The chat screen of a player (any role but "3").
 */
public class NormalChatActivity extends BaseActivity {
}
