package dev.pritavan.core.api;

/**
 * Where a stream of a network ends: its outlet point and grade, its half width and accumulated
 * flow there, and the length of the chain of nodes leading to it.
 */
public record Sink(double x, double z, double y, double width, double acc, double chainLength) {
}
