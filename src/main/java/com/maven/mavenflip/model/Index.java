package com.maven.mavenflip.model;

/** An entry of an issue's index. */
public class Index {
}
