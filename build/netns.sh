#!/bin/bash
# Runs a command in a network namespace of its own: loopback up and one veth pair with 10.77.0.1/24,
# so that no ping, trace or scan of the app reaches an address off this machine.
exec unshare -n bash -c '
ip link set lo up
ip link add veth0 type veth peer name veth1
ip addr add 10.77.0.1/24 dev veth0
ip link set veth0 up
ip link set veth1 up
exec "$@"' netns "$@"
