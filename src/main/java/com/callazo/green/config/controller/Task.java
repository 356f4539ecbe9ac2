package com.callazo.green.config.controller;

/**
 * Marker for a unit of work the site builder controller hands out through its task lord. Each
 * task is built once, with the controller as the only constructor argument, and then reused.
 */
public interface Task
{
}
